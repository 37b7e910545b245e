// Stand-in for Facebook's CallbackManager (Facebook Login is not rebuilt here). The login
// stand-in answers its callbacks directly, so no activity result is meant for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
