package com.quarirex.vbaby;

import android.support.v4.app.Fragment;

/**
 * Common base for the app's fragments. It adds nothing yet.
 */
public class BaseFragment extends Fragment {
}
