/*
 * Handles two screen events for the MIDlet. Event 2 hands a store address to the platform and then
 * closes the MIDlet. Event 3 shows an error form with an Exit command, and pressing Exit also
 * closes the MIDlet. The MIDlet and the form are held in static fields, so all instances share
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class PromoScreen implements CommandListener {

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final Command buyCommand = new Command("Buy", Command.OK, 1);

    private static MIDlet midlet;
    private static Form form;

    private static String buyUrl = "http://portal.example/store/go/item ";
    private static String promoText = "Get more great games for free at http://wap.games.example!!";

    private PromoScreen() {
    }
    public PromoScreen(Object obj) {
        midlet = (MIDlet) obj;
    }
    public void show(int event) {
        switch (event) {
            case 2:
                try {
                    midlet.platformRequest(buyUrl);
                } catch (Exception ex) {
                }
                midlet.notifyDestroyed();
                return;
            case 3:
                form = new Form("Error!");
                break;
        }
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Commands from other screens are ignored. After any command on the form, its items and
        // its Exit command are removed.
        if (disp.equals(form)) {
            clearForm();
            form.removeCommand(exitCommand);
            if (cmd.equals(exitCommand)) {
                midlet.notifyDestroyed();
            }
        }
    }

    private void clearForm() {
        int size = form.size();
        for (int i = 0; i < size; i++) {
            form.delete(i);
        }
    }
}
