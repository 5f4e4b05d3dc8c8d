/*
 * Stand-in for JavaFX 8's VBoxBuilder, which later JavaFX removed: only the members that the
 * program calls, building a real VBox.
 */
package javafx.scene.layout;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;

public class VBoxBuilder {
	private final VBox vbox = new VBox();

	public static VBoxBuilder create() {
		return new VBoxBuilder();
	}

	public VBoxBuilder children(Node... children) {
		vbox.getChildren().setAll(children);
		return this;
	}

	public VBoxBuilder alignment(Pos alignment) {
		vbox.setAlignment(alignment);
		return this;
	}

	public VBoxBuilder padding(Insets padding) {
		vbox.setPadding(padding);
		return this;
	}

	/**
	 * Every call returns the same VBox. JavaFX 8's builder built a new one.
	 */
	public VBox build() {
		return vbox;
	}
}
