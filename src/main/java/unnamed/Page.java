package unnamed;

/**
 * A menu page of MainCanvas: a title and items, each with the action it starts.
 */
public class Page {

	public String title;

	public String items[];

	public int actions[];

	/**
	 * An index into both items and actions, which are the same length.
	 */
	public int selected = 0;

	public Page(String title, String items[], int actions[]) {
		this.title = title;
		this.items = items;
		this.actions = actions;
	}
}
