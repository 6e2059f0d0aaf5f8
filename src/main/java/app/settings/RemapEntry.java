package app.settings;

/**
 * One app in the custom app list; saveCustomApps stores its package name.
 */
public class RemapEntry {
	public String packageName;
}
