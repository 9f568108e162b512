package app.res;

public abstract class StringRes {
}
