/*
 * Screen subclass that adds nothing to BaseFragment's web page.
 */
package com.pn.sdk.fragment;

public class PnServiceFragment extends BaseFragment {
}
