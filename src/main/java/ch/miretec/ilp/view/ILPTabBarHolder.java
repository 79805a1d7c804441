package ch.miretec.ilp.view;

/**
 * A tab of the perspective bar: the perspective it shows and, for a course tab, the course id and reference.
 * The platform subclass holds the tab's views and removes them.
 */
public abstract class ILPTabBarHolder {
	private String courseId;
	private String courseReference;
	private String perspectiveId;
	private String displayName;
	private boolean portalHolder = false;

	public String getCourseId() { return courseId; }
	public void setCourseId(String courseId) { this.courseId = courseId; }

	public String getCourseReference() { return courseReference; }
	public void setCourseReference(String courseReference) { this.courseReference = courseReference; }

	public String getPerspectiveId() { return perspectiveId; }
	public void setPerspectiveId(String perspectiveId) { this.perspectiveId = perspectiveId; }

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }

	public boolean isPortalHolder() { return portalHolder; }
	public void setPortalHolder(boolean portalHolder) { this.portalHolder = portalHolder; }

	/**
	 * A course holder carries both a course id and a course reference.
	 */
	public boolean isCourseHolder() {
		return courseId != null && courseReference != null;
	}

	/**
	 * Removes the tab's content from the screen.
	 */
	public abstract void remove();
}
