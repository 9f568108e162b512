/*
 * Adds nothing to BaseFragment except a public no-argument constructor.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import ui.BaseFragment;

public class BasePageFragment extends BaseFragment {

    public BasePageFragment(){

    }
}
