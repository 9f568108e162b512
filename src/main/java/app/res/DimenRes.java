package app.res;

public abstract class DimenRes {
}
