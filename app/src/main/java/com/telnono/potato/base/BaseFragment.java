/*
 * Empty base for the app's fragments; adds nothing beyond the androidx Fragment.
 */
package com.telnono.potato.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
