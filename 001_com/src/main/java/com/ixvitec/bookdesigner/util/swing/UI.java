/*
 * Static helpers for building and arranging Swing components. They create borderless icon buttons
 * and push opacity, background or font down a JComponent tree, descending only through JComponent
 * children. They also place a component at the centre of another component or of a screen
 * rectangle. A nested DocumentFilter caps the text length, checking it against the component's
 * current text and beeping when input is cut or refused. harvestComponents walks a Container tree
 * and collects matching components without looking inside the matches.
 */
package com.ixvitec.bookdesigner.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * UI コンポーネントを操作する処理を集めたクラス。
 */
public class UI {

    /**
     * 枠を描画しないボタンを作成する。
     * 
     * @param icon
     *            通常時のボタン画像
     * @param RolloverIcon
     *            カーソルがあっているときのボタン画像
     * @param pressedIcon
     *            押下時のボタン画像
     * @param toolTipText
     *            ツールチップに表示する文字列
     * @param actionListener
     *            ボタン押下時に実行されるリスナ
     * @return 枠無しのボタン
     */
    public static JButton createFlatButton(final ImageIcon icon, final ImageIcon RolloverIcon,
            final ImageIcon pressedIcon, final String toolTipText, final ActionListener actionListener) {
        final JButton button = new JButton(icon);
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        button.setRolloverIcon(RolloverIcon);
        button.setPressedIcon(pressedIcon);
        button.setOpaque(false);
        button.setToolTipText(toolTipText);
        // A null listener is skipped, so a button with no action can be built.
        if (actionListener != null) {
            button.addActionListener(actionListener);
        }
        return button;
    }

    /**
     * 凹凸の効果を表現しないボタンを作成する。
     * 
     * @param icon
     *            ボタン画像
     * @param toolTipText
     *            ツールチップに表示する文字列
     * @param actionListener
     *            ボタン押下時に実行されるリスナ
     * @return 凹凸の無いボタン
     */
    public static JButton createFlatButton(final ImageIcon icon, final String toolTipText,
            final ActionListener actionListener) {
        // The same icon is used for the normal, rollover and pressed states, so the button shows
        // no change when hovered or pressed.
        return createFlatButton(icon, icon, icon, toolTipText, actionListener);
    }

    /**
     * 指定した JComponent 以下の全 JComponent に setOpaque() を適用する。
     */
    public static void setOpaqueOnAllChildComponents(final JComponent component, final boolean opaque) {
        component.setOpaque(opaque);
        final Component[] children = component.getComponents();
        if (children != null) {
            // Only JComponent children are visited. Any other child, and everything below it, is
            // left unchanged.
            for (final Component comp : children) {
                if (comp instanceof JComponent) {
                    final JComponent jcomp = (JComponent) comp;
                    setOpaqueOnAllChildComponents(jcomp, opaque);
                }
            }
        }
    }

    /**
     * 指定した JComponent 以下の全 JComponent に setBackground() を適用する。
     */
    public static void setBackgroundOnAllChildComponents(final JComponent component, final Color color) {
        component.setBackground(color);
        final Component[] children = component.getComponents();
        if (children != null) {
            for (final Component comp : children) {
                if (comp instanceof JComponent) {
                    final JComponent jcomp = (JComponent) comp;
                    setBackgroundOnAllChildComponents(jcomp, color);
                }
            }
        }
    }

    /**
     * 指定した JComponent 以下の全 JComponent に setFont() を適用する。
     */
    public static void setFontOnAllChildComponents(final JComponent component, final Font font) {
        component.setFont(font);
        final Component[] children = component.getComponents();
        if (children != null) {
            for (final Component comp : children) {
                if (comp instanceof JComponent) {
                    final JComponent jcomp = (JComponent) comp;
                    jcomp.setFont(font);
                    setFontOnAllChildComponents(jcomp, font);
                }
            }
        }
    }

    /**
     * 指定した Component を、指定した親 Component の画面上の領域の中心となる位置に移動する。<br>
     * owner が null の場合は何もしない。
     */
    public static void centerComponent(final Component component, final Component owner) {
        if (owner != null) {
            final Rectangle bounds = owner.getBounds();
            // getBounds gives coordinates relative to the owner's parent, so the location is
            // replaced with the screen location. getLocationOnScreen throws
            // IllegalComponentStateException if the owner is not showing.
            bounds.setLocation(owner.getLocationOnScreen());
            centerComponent(component, bounds);
        }
    }

    /**
     * 指定した Component を、指定した矩形領域内の中心となる位置に移動する。<br>
     * 矩形領域の座標系は画面（スクリーン）座標である必要がある。 Component の高さが矩形より大きい場合、Component の上端は矩形の上端に揃えられる。
     */
    public static void centerComponent(final Component component, final Rectangle ownerBounds) {
        // Example: owner bounds (100, 50, 400 x 300) and a 200 x 500 component give x = 200 and y
        // = 50, because the negative vertical slack is clamped to 0. Horizontal slack is not
        // clamped, so a wider component starts left of the rectangle.
        component.setLocation(ownerBounds.x + (ownerBounds.width - component.getWidth()) / 2,
                ownerBounds.y + Math.max(0, (ownerBounds.height - component.getHeight()) / 2));
    }

    /**
     * 指定の文字数以降の入力を受け付けず、システム標準のビープ音を鳴らす <code>DocumentFilter</code>。
     */
    public static class LengthLimitingDocumentFilter extends DocumentFilter {
        private int maxLength;
        /**
         * Lengths are measured from this component's current text rather than through the
         * FilterBypass.
         */
        private JTextComponent textComponent;

        /**
         * 指定した {@link JTextComponent} に対して長さ制限 {@link DocumentFilter} を設定する。
         * 
         * @param textComponent
         *            {@link DocumentFilter} を設定する {@link JTextComponent}
         * @param maxLength
         *            制限する文字数
         */
        public static void setDocumentFilter(final JTextComponent textComponent, final int maxLength) {
            ((AbstractDocument) textComponent.getDocument())
                    .setDocumentFilter(new LengthLimitingDocumentFilter(textComponent, maxLength));
        }

        /**
         * The cast in setDocumentFilter requires the component's document to be an
         * AbstractDocument.
         */
        public LengthLimitingDocumentFilter(final JTextComponent textComponent, final int maxLength) {
            this.maxLength = maxLength;
            this.textComponent = textComponent;
        }

        @Override
        public void replace(final FilterBypass fb, final int offset, final int length, final String text,
                final AttributeSet attrs) throws BadLocationException {
            String currentText = textComponent.getText();
            // Builds the text as it would read after the replacement. Example: maxLength 5,
            // current "abc", offset 3, length 0, text "defg" gives "abcdefg", which is 7
            // characters.
            String newText = currentText.substring(0, offset) + text
                    + currentText.substring(offset + length, currentText.length());
            String shorterText = text;
            if (newText.length() > maxLength) {
                // The loop drops characters from the end of text until the result fits. Continuing
                // the example, lengths 4 and 3 give 7 and 6 characters, and length 2 gives "abcde"
                // with 5. It beeps and "de" is inserted. If not even one character fits,
                // shorterText ends as the first character, and the check below fails.
                for (int len = text.length(); len > 0; len--) {
                    shorterText = text.substring(0, len);
                    String newShorterText = currentText.substring(0, offset) + shorterText
                            + currentText.substring(offset + length, currentText.length());
                    if (newShorterText.length() <= maxLength) {
                        // text の一部失う羽目になるが、これ以上入らないのでビープ音を鳴らす
                        Toolkit.getDefaultToolkit().beep();
                        break;
                    }
                }
            }
            newText = currentText.substring(0, offset) + shorterText
                    + currentText.substring(offset + length, currentText.length());
            int textLen = newText.length();
            if (textLen <= maxLength) {
                super.replace(fb, offset, length, shorterText, attrs);
            } else {
                // This branch is reached when even a one-character insert is too long, or when
                // text is empty and the current text already exceeds maxLength. Then nothing is
                // replaced, so a deletion through replace is refused too.
                Toolkit.getDefaultToolkit().beep();
            }
        }

        @Override
        public void insertString(final FilterBypass fb, final int offset, final String string, final AttributeSet attr)
                throws BadLocationException {
            String currentText = textComponent.getText();
            // Only the total length matters here, so the string is appended for measuring and
            // offset is used only for the real insert.
            String newText = currentText + string;
            int textLen = newText.length();
            if (textLen <= maxLength) {
                super.insertString(fb, offset, string, attr);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * 指定した <code>Container</code> 以下を再帰的にたどり、指定クラスに代入可能な Component をすべて accu 引数に追加する。
     * 一致した Component の子はたどらない。
     * 
     * @param container
     *            探索の起点となる Container。null の場合は何もしない
     * @param clazz
     *            集める Component のクラス
     * @param accu
     *            見つかった各 Component を追加するリスト
     */
    public static <T> void harvestComponents(final Container container, final Class<T> clazz, final List<T> accu) {
        if (container != null) {
            // The recursion passes only non-null containers, so the null check applies to the
            // first call alone.
            Component components[] = container.getComponents();
            for (Component comp : components) {
                if (clazz.isAssignableFrom(comp.getClass())) {
                    // The unchecked cast matches the isAssignableFrom test just above, and a match
                    // is not searched further for nested matches.
                    accu.add((T) comp);
                } else if (comp instanceof Container) {
                    harvestComponents((Container) comp, clazz, accu);
                }
            }
        }
    }
}
