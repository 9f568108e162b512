package app.graphics;

public abstract class Icons {
}
