package com.ixvitec.bookdesigner.plugins;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PhotoDecoratorOptionsForm implements PhotoDecoratorUIPanelHost, ChangeListener {
    private static final boolean testing = System.getProperty("PINP_PHOTODECORATOR_TESTING") != null;

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JPanel uiPanel;
    private JPanel previewPanel;
    private JButton buttonRemove;

    private PhotoDecorator decorator;
    PhotoDecoratorUIPanelHost glassPaneHost;

    public void setGlassPaneHost(PhotoDecoratorUIPanelHost glassPaneHost) {
        this.glassPaneHost = glassPaneHost;
    }

    public PhotoDecoratorOptionsForm(PhotoDecorator deco, Photo photo) {
        this();
        decorator = deco;
        PhotoDecoratorUIPanel uiPanel = (PhotoDecoratorUIPanel) deco.getUI();
        uiPanel.setHost(this);
        this.uiPanel.add(uiPanel.getPanel());

        PreviewPanel previewPanel = new PreviewPanel(deco, photo);
        this.previewPanel.add(previewPanel, BorderLayout.CENTER);

        UI.setBackgroundOnAllChildComponents(contentPane, Color.WHITE);

        decorator.addChangeListener(this);
    }

    public PhotoDecoratorOptionsForm() {
        $$$setupUI$$$();
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    private void onOK() {
        if (glassPaneHost != null)
            glassPaneHost.apply();
        dispose();
    }

    private void onRemove() {
        if (glassPaneHost != null)
            glassPaneHost.remove();
    }

    private void onCancel() {
        if (glassPaneHost != null)
            glassPaneHost.cancel();
        dispose();
    }

    public void dispose() {
        decorator.removeChangeListener(this);
    }

    public void apply() {
        onOK();
    }

    public void remove() {
        onRemove();
    }

    public void cancel() {
        onCancel();
    }

    public void stateChanged(ChangeEvent e) {
        contentPane.repaint();
    }

    private static class PreviewPanel extends JPanel {
        private PhotoDecorator decorator;
        private Photo photo;
        private BufferedImage currentPhotoImage;

        private PreviewPanel(PhotoDecorator deco, Photo photo) {
            this.decorator = deco;
            this.photo = photo;
            File currentPhotoFile = photo.getFile();
            if (currentPhotoFile != null) {
                if (!testing) {
                    currentPhotoImage = ImageManager.getMediumBufferedImage(currentPhotoFile);
                } else {
                    currentPhotoImage = JPEGManipulation.readBufferedImage(currentPhotoFile);
                }
            }
        }

        protected void paintComponent(Graphics g) {
            super.paintComponents(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.WHITE);
            if (testing)
                g2d.setColor(Color.LIGHT_GRAY);
            g2d.fillRect(0, 0, getWidth(), getHeight());

            //paint preview on a BufferedImage
            BoundingBox layersDimension = decorator.getLayersDimensionInPixels(photo.getPlaceHolderBoundingBox(), 1d);
            Insets layersMargins = decorator.getLayersMarginsInPixels(photo.getPlaceHolderBoundingBox(), 1d);

            double width = layersDimension.getWidth();
            double height = layersDimension.getHeight();
            BufferedImage image = GraphicsUtil.createCompatibleImage((int) width, (int) height, 3);
            Graphics2D imageGraphics = Drawing.createMediumQualityGraphics(image);

            BufferedImage underlay = null, overlay = null, mask = null;
            if (decorator != null) {
                underlay = decorator.getUnderlay(photo.getPlaceHolderBoundingBox(), 1d, false);
                overlay = decorator.getOverlay(photo.getPlaceHolderBoundingBox(), 1d, false);
                mask = decorator.getMask(photo.getPlaceHolderBoundingBox(), 1d, false);
            }

            if (underlay != null) {
                imageGraphics.drawImage(underlay, 0, 0, null);
            }
            double scaledPhotoWidth = layersDimension.getWidth() - layersMargins.left - layersMargins.right;
            double scaledPhotoHeight = layersDimension.getHeight() - layersMargins.top - layersMargins.bottom;
            Color grey = new Color(204, 204, 204);
            imageGraphics.setColor(grey);
            if (mask != null) {
                BufferedImage temp = GraphicsUtil.createCompatibleImage(image);
                Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);
                tempG.setColor(grey);
                tempG.fillRect(0, 0, temp.getWidth(), temp.getHeight());
                tempG.dispose();

                Drawing.maskImage(temp, mask, temp);
                imageGraphics.drawImage(temp, 0, 0, null);
            } else {
                imageGraphics.fillRect(layersMargins.left, layersMargins.top, (int) scaledPhotoWidth, (int) scaledPhotoHeight);
            }
            if (overlay != null) {
                imageGraphics.drawImage(overlay, 0, 0, null);
            }
            imageGraphics.dispose();

            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double imageRatio = width / height;
            double componentRatio = (double) getWidth() / (double) getHeight();
            int finalImageWidth, finalImageHeight, finalImageX, finalImageY;
            if (imageRatio > componentRatio) {
                finalImageWidth = getWidth();
                finalImageHeight = (int) (finalImageWidth / imageRatio);
                finalImageX = 0;
                finalImageY = (getHeight() - finalImageHeight) / 2;
            } else {
                finalImageHeight = getHeight();
                finalImageWidth = (int) (finalImageHeight * imageRatio);
                finalImageY = 0;
                finalImageX = (getWidth() - finalImageWidth) / 2;
            }
            g2d.drawImage(image, finalImageX, finalImageY, finalImageWidth, finalImageHeight, null);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        contentPane = panel1;
        panel1.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        buttonOK = new JButton();
        this.$$$loadButtonText$$$(buttonOK, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("photo_decorator_options_apply"));
        panel3.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonCancel = new JButton();
        this.$$$loadButtonText$$$(buttonCancel, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("photo_decorator_options_cancel"));
        panel3.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonRemove = new JButton();
        this.$$$loadButtonText$$$(buttonRemove, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("photo_decorator_options_remove"));
        panel3.add(buttonRemove, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new BorderLayout(0, 0));
        uiPanel = panel4;
        panel1.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new BorderLayout(0, 0));
        panel5.setBackground(new Color(-1));
        previewPanel = panel5;
        panel1.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(0, 93), null));
        final JSeparator separator1 = new JSeparator();
        panel1.add(separator1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
