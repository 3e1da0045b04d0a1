/*
 * Draws and drives a six-row login screen: username, password, three option checkboxes and a
 * sign-in row. The host forwards keys to handleKey, which moves the selection, toggles options or
 * opens a text box. commandAction takes the text box result and returns to the saved screen. Each
 * change sets per-row repaint flags and asks the host for a repaint. paint then redraws only the
 * flagged rows, erasing each from a background buffer, unless a full redraw was requested. Row 3
 * (automatic sign in) can only be selected or toggled while rememberAccount is true.
 */
package com.torrelin.ymess;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class LoginForm implements LoginFormView, CommandListener {

    /**
     * Gets requestRepaint after every visible state change, and signIn when the last row is fired.
     */
    public LoginFormHost host;
    /**
     * Null means no value; paint then shows a grey hint instead. Only commandAction assigns it.
     */
    public String username;
    public String password;
    /**
     * Gates row 3: navigation skips it and paint shows its checkbox disabled while this is false.
     */
    public boolean rememberAccount;
    public boolean signInAutomatically;
    public boolean signInInvisible;
    public int rowPitch;     // fields pitch
    public int fieldWidth;   // field width (user name, password)
    public int rowHeight;    // field height
    public int optionWidth;  // option width (checkbox and longest option label)
    /**
     * Loaded in the order off, on, disabled off, disabled on; paint picks entries by these
     * indexes.
     */
    public Image[] checkboxImages = new Image[4];
    /**
     * Background image drawn into a buffer of the form's size; paint copies strips of it to erase
     * rows.
     */
    public Image backBuffer;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * When true, the next paint draws the whole background and every row, then clears it.
     */
    public boolean needsFullRedraw = false;
    public boolean focused = false;
    /**
     * One flag per row, set by markRowDirty or key handling and cleared by paint once the row is
     * drawn.
     */
    public boolean repaintUsername = false;
    public boolean repaintPassword = false;
    public boolean repaintRemember = false;
    public boolean repaintAuto = false;
    public boolean repaintInvisible = false;
    public boolean repaintSignIn = false;
    /**
     * The text box currently open for editing; commandAction ignores commands from any other
     * displayable.
     */
    public TextBox editBox = null;
    /**
     * 0 for username; any other value makes commandAction store the text as the password.
     */
    public int editingField;
    /**
     * Screen shown before the text box opened, restored on OK or Cancel.
     */
    public Displayable previousScreen;
    public int selectedRow;          // selected row (0-5): editable field (username, password), option, or sign in
    /**
     * Row that was highlighted at the last paint, so a partial paint can clear its highlight.
     */
    public int lastSelectedRow;

    public LoginForm(LoginFormHost host, int width, int height) {
        this.host = host;
        selectedRow = 0;
        lastSelectedRow = 0;
        needsFullRedraw = true;
        rememberAccount = false;
        signInAutomatically = false;
        signInInvisible = false;
        bufferWidth = width;
        bufferHeight = height;

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String remember = "Remember account";
        // Fields are as wide as the "Remember account" label plus 4, leaving 2 px around the text,
        // which paint draws at editableX + 2.
        fieldWidth = font.charsWidth(remember.toCharArray(), 0, remember.length()) + 4;
        rowHeight = font.getHeight() + 2;
        // A 4 px gap separates rows: with a 14 px font, rowHeight is 16 and rowPitch 20, so the
        // six rows span 120 px.
        rowPitch = rowHeight + 4;

        // Create images.
        try {
            checkboxImages[0] = Image.createImage("/images/checkbox_off.png");
            checkboxImages[1] = Image.createImage("/images/checkbox_on.png");
            checkboxImages[2] = Image.createImage("/images/checkbox_disabled_off.png");
            checkboxImages[3] = Image.createImage("/images/checkbox_disabled_on.png");
            Image backgroundImage = Image.createImage("/images/login.png");
            // The buffer matches the form size and holds the background at its top left, which is
            // what the erase offsets in paint rely on.
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backBuffer.getGraphics().drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (IOException ioe) {
            System.out.println("ERROR: Unable to load checkbox images!");
        }
        String autosignin = "Automatically sign in";
        // Wide enough for the checkbox, the gap and the longest option label, so all three option
        // rows share one left edge.
        optionWidth = checkboxImages[0].getWidth() + Theme.padding + font.charsWidth(autosignin.toCharArray(), 0, autosignin.length());
    }

    /**
     * The highlight color depends on focus, so every row must be redrawn.
     */
    public final void setFocused(boolean focused) {
        this.focused = focused;
        needsFullRedraw = true;
    }

    /**
     * Lets the host force or cancel a full redraw before the next paint.
     */
    public final void setNeedsRedraw(boolean redraw) {
        needsFullRedraw = redraw;
    }

    /**
     * Only UP, DOWN and FIRE are handled. Moving the selection sets no repaint flag because paint
     * always redraws the current and previous rows.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP: {
                //move up row
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = 5;
                }
                if ((selectedRow == 3) && (rememberAccount == false)) {
                    selectedRow = 2;
                }
                host.requestRepaint();
                break;
            }
            case Canvas.DOWN: {
                //move down row
                selectedRow++;
                if (selectedRow > 5) {
                    selectedRow = 0;
                }
                if ((selectedRow == 3) && (rememberAccount == false)) {
                    selectedRow = 4;
                }
                host.requestRepaint();
                break;
            }
            case Canvas.FIRE: {
                switch (selectedRow) {
                    case 0: {
                        // The box starts with the current username, or empty when it is null, and
                        // accepts up to 512 characters.
                        editBox = new TextBox("Username", username, 512 /*max length*/, TextField.ANY);
                        editBox.addCommand(new Command("OK", Command.OK, 1));
                        editBox.addCommand(new Command("Cancel", Command.CANCEL, 2));
                        editBox.setCommandListener(this);
                        editingField = 0;  // username
                        // Saved so commandAction can return here after the box closes.
                        previousScreen = Display.getDisplay(YMess.getMidlet()).getCurrent();
                        Display.getDisplay(YMess.getMidlet()).setCurrent(editBox);
                        break;
                    }
                    case 1: {
                        // Password entry uses the masked input mode; the rest mirrors the username
                        // case.
                        editBox = new TextBox("Password", password, 512 /*max length*/, TextField.PASSWORD);
                        editBox.addCommand(new Command("OK", Command.OK, 1));
                        editBox.addCommand(new Command("Cancel", Command.CANCEL, 2));
                        editBox.setCommandListener(this);
                        editingField = 1;  // password
                        previousScreen = Display.getDisplay(YMess.getMidlet()).getCurrent();
                        Display.getDisplay(YMess.getMidlet()).setCurrent(editBox);
                        break;
                    }
                    case 2: {
                        // Row 3 is flagged too, because its checkbox and label color depend on
                        // this value.
                        rememberAccount = !rememberAccount;
                        repaintRemember = true;
                        repaintAuto = true;
                        host.requestRepaint();
                        break;
                    }
                    case 3: {
                        // Firing row 3 does nothing while it is disabled.
                        if (rememberAccount == true) {
                            signInAutomatically = !signInAutomatically;
                            repaintAuto = true;
                            host.requestRepaint();
                        }
                        break;
                    }
                    case 4: {
                        signInInvisible = !signInInvisible;
                        repaintInvisible = true;
                        host.requestRepaint();
                        break;
                    }
                    case 5: {
                        // Sign-in goes straight to the host; no check of username or password
                        // happens here.
                        host.signIn();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands from any displayable other than the open edit box are ignored.
        if (d == editBox) {
            switch (c.getCommandType()) {
                case Command.OK: {
                    if (editingField == 0) {
                        // Text that is empty or only whitespace stores null, so paint shows the
                        // hint. The username is lowercased; the password is stored exactly as
                        // typed, untrimmed.
                        if (editBox.getString().trim().length() > 0) {
                            username = editBox.getString().toLowerCase();
                        } else {
                            username = null;
                        }
                    } else {
                        if (editBox.getString().trim().length() > 0) {
                            password = editBox.getString();
                        } else {
                            password = null;
                        }
                    }
                    // The text box covered the canvas, so everything must be redrawn on return.
                    needsFullRedraw = true;
                    Display.getDisplay(YMess.getMidlet()).setCurrent(previousScreen);
                    host.requestRepaint();
                    break;
                }
                case Command.CANCEL: {
                    // Cancel keeps the previous value but still forces a full redraw.
                    needsFullRedraw = true;
                    Display.getDisplay(YMess.getMidlet()).setCurrent(previousScreen);
                    host.requestRepaint();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the repaint flag for rows 0 to 5; any other value has no effect.
     */
    private void markRowDirty(int row) {
        switch (row) {
            case 0:
                repaintUsername = true;
                break;
            case 1:
                repaintPassword = true;
                break;
            case 2:
                repaintRemember = true;
                break;
            case 3:
                repaintAuto = true;
                break;
            case 4:
                repaintInvisible = true;
                break;
            case 5:
                repaintSignIn = true;
                break;
        }
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // Centers the fields and option block horizontally inside the given rectangle.
        int editableX = x + ((width - fieldWidth) / 2);
        int optionX = x + ((width - optionWidth) / 2);
        // Centers the six rows vertically: with height 200 and rowPitch 20, top is y + 40.
        int top = y + (height - ((rowPitch * 6))) / 2;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        // On a full redraw, draw the background and repaint every row.
        if (needsFullRedraw) {
            // The background covers every row, so the per-row erase below is skipped during a full
            // redraw.
            g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
            repaintUsername = true;
            repaintPassword = true;
            repaintRemember = true;
            repaintAuto = true;
            repaintInvisible = true;
            repaintSignIn = true;
        } else {
            //Redraw unselected and selected row
            markRowDirty(selectedRow);
            markRowDirty(lastSelectedRow);
        }

        // Erasing copies the back buffer at the row's offset from x and y, since the buffer is
        // drawn with its top left corner there.
        if (repaintUsername) {
            repaintUsername = false;
            // Clear the selected row.
            if (selectedRow == 0) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                // The highlight band runs from 2 px above the field to 2 px below it, rowHeight +
                // 4 tall. Because rowPitch is also rowHeight + 4, bands of adjacent rows touch
                // with no gap or overlap.
                g.fillRect(x, top - 2, width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top - 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(Theme.borderColor);
            // A border rectangle first, then an inner fill 1 px smaller on each side, so the
            // border stays visible.
            g.drawRect(editableX, top, fieldWidth - 1, rowHeight - 1);
            g.setColor(Theme.backgroundColor);
            g.fillRect(editableX + 1, top + 1, fieldWidth - 2, rowHeight - 2);
            String label;
            if (username != null) {
                g.setColor(Theme.textColor);
                label = username;
            } else {
                g.setColor(Theme.hintColor);
                label = "Yahoo! ID";
            }
            // Text is inset 1 px from the field top and 2 px from its left edge.
            g.drawString(label, editableX + 2, top + 1, Graphics.LEFT | Graphics.TOP);
        }
        if (repaintPassword) {
            repaintPassword = false;
            // Clear the selected row.
            if (selectedRow == 1) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                g.fillRect(x, top - 2 + rowPitch, width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top + rowPitch - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top + rowPitch - 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(Theme.borderColor);
            g.drawRect(editableX, top + rowPitch, fieldWidth - 1, rowHeight - 1);
            g.setColor(Theme.backgroundColor);
            g.fillRect(editableX + 1, top + 1 + rowPitch, fieldWidth - 2, rowHeight - 2);
            String label;
            if (password != null) {
                // Shows one asterisk per password character, so the length stays visible but not
                // the text.
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < password.length(); i++) {
                    buf.append('*');
                }
                label = buf.toString();
                g.setColor(Theme.textColor);
            } else {
                label = "Password";
                g.setColor(Theme.hintColor);
            }
            g.drawString(label, editableX + 2, top + 1 + rowPitch, Graphics.LEFT | Graphics.TOP);
        }
        if (repaintRemember) {
            repaintRemember = false;
            // Clear the selected row.
            if (selectedRow == 2) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                g.fillRect(x, top - 2 + (2 * rowPitch), width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top + (2 * rowPitch) - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top + (2 * rowPitch) - 2, Graphics.LEFT | Graphics.TOP);
            }
            Image checkbox;
            // Rows 2 and 4 use only the enabled off and on images.
            if (rememberAccount == false) {
                checkbox = checkboxImages[0];
            } else {
                checkbox = checkboxImages[1];
            }
            g.drawImage(checkbox, optionX,
                    top + ((rowHeight - checkbox.getHeight()) / 2) + (2 * rowPitch),
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(Theme.textColor);
            g.drawString("Remember account", optionX + checkbox.getWidth() + Theme.padding, top + (2 * rowPitch), Graphics.TOP | Graphics.LEFT);
        }
        if (repaintAuto) {
            repaintAuto = false;
            // Clear the selected row.
            if (selectedRow == 3) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                g.fillRect(x, top - 2 + (3 * rowPitch), width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top + (3 * rowPitch) - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top + (3 * rowPitch) - 2, Graphics.LEFT | Graphics.TOP);
            }
            Image checkbox;
            // The disabled image is used whenever rememberAccount is false, whatever
            // signInAutomatically holds; otherwise the image shows signInAutomatically.
            if (signInAutomatically == false) {
                if (rememberAccount == false) {
                    checkbox = checkboxImages[2];
                } else {
                    checkbox = checkboxImages[0];
                }
            } else {
                if (rememberAccount == false) {
                    checkbox = checkboxImages[2];
                } else {
                    checkbox = checkboxImages[1];
                }
            }
            g.drawImage(checkbox, optionX,
                    top + ((rowHeight - checkbox.getHeight()) / 2) + (3 * rowPitch),
                    Graphics.TOP | Graphics.LEFT);
            // The label is drawn in the hint color while the row is disabled.
            if (rememberAccount == true) {
                g.setColor(Theme.textColor);
            } else {
                g.setColor(Theme.hintColor);
            }
            g.drawString("Automatically sign in", optionX + checkbox.getWidth() + Theme.padding,
                    top + (3 * rowPitch), Graphics.TOP | Graphics.LEFT);
        }
        if (repaintInvisible) {
            repaintInvisible = false;
            // Clear the selected row.
            if (selectedRow == 4) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                g.fillRect(x, top - 2 + (4 * rowPitch), width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top + (4 * rowPitch) - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top + (4 * rowPitch) - 2, Graphics.LEFT | Graphics.TOP);
            }
            Image checkbox;
            if (signInInvisible == false) {
                checkbox = checkboxImages[0];
            } else {
                checkbox = checkboxImages[1];
            }
            g.drawImage(checkbox, optionX,
                    top + ((rowHeight - checkbox.getHeight()) / 2) + (4 * rowPitch),
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(Theme.textColor);
            g.drawString("Sign in as invisible", optionX + checkbox.getWidth() + Theme.padding,
                    top + (4 * rowPitch), Graphics.TOP | Graphics.LEFT);
        }
        if (repaintSignIn) {
            repaintSignIn = false;
            // Clear the selected row.
            if (selectedRow == 5) {
                // Draw in the selection color.
                if (focused) {
                    g.setColor(Theme.selectedColor);
                } else {
                    g.setColor(Theme.unselectedColor);
                }
                g.fillRect(x, top - 2 + (5 * rowPitch), width, rowHeight + 2 + 2);
            } else if (!needsFullRedraw) {
                // Erase the row.
                g.drawRegion(backBuffer, 0, (top + (5 * rowPitch) - 2) - y, width, rowHeight + 2 + 2, Sprite.TRANS_NONE, x, top + (5 * rowPitch) - 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(Theme.textColor);
            // The bold font stays set on g after paint returns, which is why paint sets the plain
            // font at its start.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String signIn = "Sign in!";
            // The label is centered across the full width, not aligned with the fields.
            g.drawString(signIn, x + (width - g.getFont().charsWidth(signIn.toCharArray(), 0, signIn.length())) / 2,
                    top + (5 * rowPitch), Graphics.TOP | Graphics.LEFT);
        }

        // Clearing the flag and recording the row lets the next paint do a partial redraw that
        // clears this row's highlight.
        needsFullRedraw = false;
        lastSelectedRow = selectedRow;

    }
}
