/*
 * Empty base class for the app's support-library fragments; it adds no behaviour.
 */
package com.duowan.gamevision.activitys;

import android.support.v4.app.Fragment;

public class BasicFragment extends Fragment {
}
