package com.fennelin.lima.events;

public class DownloadEvent {

	private int type;
	private String path;
	private String target;
	private String packageName;
	private boolean select;
	private int progress;

	/**
	 * Type -1 is a failure, 1 a subtitle, 2 a share, 3 an open-with; target is the MIME type and
	 * an empty package name means a chooser. select asks the player to select the subtitle.
	 */
	public DownloadEvent(int type, String path, String target, String packageName, boolean select) {
		this.type = type;
		this.path = path;
		this.target = target;
		this.packageName = packageName;
		this.select = select;
	}

	public DownloadEvent(int type, String path, String target, String packageName) {
		this(type, path, target, packageName, false);
	}

	/**
	 * The progress form always uses type 4, with progress in percent.
	 */
	public DownloadEvent(String path, int progress) {
		this(4, path, null, "", false);
		this.progress = progress;
	}

	public int getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getTarget() {
		return target;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getProgress() {
		return progress;
	}

	public boolean shouldSelect() {
		return select;
	}

	@Override
	public String toString() {
		return "DownloadEvent{type=" + type + ", path=" + path + ", target=" + target
				+ ", packageName=" + packageName + ", progress=" + progress + "}";
	}
}
