// Stand-in for the WeChat SDK's BaseReq (WeChat is not rebuilt here).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
