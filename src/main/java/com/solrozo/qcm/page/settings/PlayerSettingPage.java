package com.solrozo.qcm.page.settings;

/**
 * A page of the player's settings (how quizzes are played): the settings that
 * app.editor.PlayerSettingsMenu keeps behind premium access while such a page is on the settings
 * screen. The settings screen of this build opens none (its paths are the workspace pages).
 */
public abstract class PlayerSettingPage extends SettingPage {
}
