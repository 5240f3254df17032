// Stand-in for the Facebook SDK's CallbackManager: the stand-in login starts no activity, so
// there is no result to route. Not the real library.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns false: no activity was started by the stand-in.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
