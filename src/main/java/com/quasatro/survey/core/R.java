package com.quasatro.survey.core;

/**
 *  @hide
 */
public final class R {

    private R() {

    }

    public static final class string {

        public static int app_name = com.quasatro.nexo.quizzer.core.R.string.app_name;
        public static int app_name_lib = com.quasatro.nexo.quizzer.core.R.string.app_name_lib;

        private string() {
        }
    }
}
