package com.veldaria.vint.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

public class FragmentHelper {
    /**
     * Gets the child fragment manager for compatibility.
     *
     * On Android API < 17 the origin fragment manager needs to be used
     */
    public static FragmentManager getChildFragmentManager(Fragment fragment){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            return fragment.getChildFragmentManager();
        }else{
            return fragment.getFragmentManager();
        }
    }
}
