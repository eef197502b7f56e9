/*
 * Text box prefilled with the search canvas's query, up to 100 characters, whose OK and Cancel
 * commands go to that canvas.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class SettingsTextBox extends TextBox {

    SettingsTextBox(SearchCanvas2 searchCanvas) {
        super(null, SearchCanvas2.getQuery(searchCanvas), 100, TextField.ANY);
        addCommand(SearchCanvas2.cmdOk);
        addCommand(SearchCanvas2.cmdCancel);
        setCommandListener(searchCanvas);
    }
}
