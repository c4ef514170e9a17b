package unnamed;

/** A menu that can be hidden; GameBase.activeMenu holds the one open, and this game opens none. */
public class Menu {

    public boolean visible = true;

    public void setHidden(boolean hidden) {
        // visible is always the opposite of the last argument.
        visible = !hidden;
    }
}
