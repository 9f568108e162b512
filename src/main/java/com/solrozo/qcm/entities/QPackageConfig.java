package com.solrozo.qcm.entities;

/**
 * How a package is played: its play mode (0 the exercises, 1 the quiz).
 */
public class QPackageConfig {

    int playMode;

    public QPackageConfig(int playMode) {
        this.playMode = playMode;
    }

    /**
     * The exercises mode.
     */
    public static QPackageConfig defaultOne() {
        return new QPackageConfig(0);
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }
}
