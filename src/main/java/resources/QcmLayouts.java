package resources;

public abstract class QcmLayouts {
}
