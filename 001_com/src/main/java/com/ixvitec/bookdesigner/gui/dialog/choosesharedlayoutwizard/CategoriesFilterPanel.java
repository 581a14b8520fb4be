package com.ixvitec.bookdesigner.gui.dialog.choosesharedlayoutwizard;

import com.ixvitec.bookdesigner.db.CommunityPages;
import com.ixvitec.bookdesigner.db.DB;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Config;
import com.ixvitec.util.ConfigKeys;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.sql.RowSet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class CategoriesFilterPanel {
    private static final Logger logger = Log.getLogger();
    private JPanel mainPanel;

    private static List<CategoryInfo> currentCategories = new ArrayList<CategoryInfo>();

    private EventListenerList listenerList;

    public CategoriesFilterPanel() {
        $$$setupUI$$$();
        listenerList = new EventListenerList();
        buildFilterUI();
    }

    public int[] getCurrentCategories() {
        int[] result = new int[currentCategories.size()];
        int i = 0;
        for (CategoryInfo currentCategory : currentCategories) {
            result[i++] = currentCategory.id;
        }
        return result;
    }

    private void buildFilterUI() {
        mainPanel.removeAll();
        List<CategoryInfo> categories = createCategories(null);
        if (currentCategories.size() == 0) {
            categories.add(0, createNullCategory());
        }
        JComboBox ui = createCategoryUI(1, categories);
        mainPanel.add(ui);
        int level = 2;
        for (CategoryInfo currentCategory : currentCategories) {
            categories = createCategories(currentCategory.id);
            if (currentCategories.size() < level && categories.size() > 1) {
                categories.add(0, createNullCategory());
            }
            if (categories.size() >= 1) {
                ui = createCategoryUI(level++, categories);
                mainPanel.add(ui);
            }
        }

        mainPanel.revalidate();
        mainPanel.repaint();
        fireChangedEvent(new ChangedEvent(this));
    }

    private List<CategoryInfo> createCategories(Integer parentCategory) {
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

        RowSet rs = CommunityPages.getPageCategoriesWithParent(parentCategory);
        try {
            while (rs.next()) {
                categories.add(new CategoryInfo(rs));
            }
        } catch (SQLException e) {
            logger.error("", e);
        }
        return categories;
    }

    private CategoryInfo createNullCategory() {
        return new CategoryInfo(null, 0, "Choose a category");
    }

    private JComboBox createCategoryUI(int level, List<CategoryInfo> categories) {
        JComboBox combo = new JComboBox(categories.toArray(new CategoryInfo[categories.size()]));

        mainPanel.add(combo);

        // Check to see if there's are values assigned (we've been invoked)
        if (currentCategories.size() >= level) {
            combo.setSelectedItem(currentCategories.get(level - 1));
        }

        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                categorySelected((CategoryInfo)combo.getSelectedItem());
            }
        });

        return combo;
    }

    private void categorySelected(CategoryInfo info) {
        logger.debug(info);
        if (info.level == 0) {
            return;
        }
        for (int i = currentCategories.size() - 1; i >= info.level - 1; i--) {
            currentCategories.remove(i);
        }
        currentCategories.add(info);
        buildFilterUI();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    private static class CategoryInfo {

        public Integer id;
        public int level;
        public String category;

        /**
         * For pseudo categories - ie - when we want to put a 'Choose a category' entry in a combo box for
         * example.
         */
        public CategoryInfo(Integer id, int level, String category) {
            this.id = id;
            this.level = level;
            this.category = category;
        }

        public CategoryInfo(RowSet rs) {
            try {
                this.id = rs.getInt("id");
                this.level = rs.getInt("level");
                this.category = rs.getString("category");
            } catch (SQLException e) {
                logger.error("RowSet error", e);
            }
        }

        public String toString() {
            return category;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof CategoryInfo)) {
                return false;
            }
            CategoryInfo other = (CategoryInfo)obj;
            if (this.id == null && other.id != null || this.id != null && other.id == null) {
                return false;
            }
            return (this.id == null && other.id == null || this.id.equals(other.id)) ? true : false;
        }


    }

    public static void main(String[] args) {
        Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
        Config.initLog(Utilities.getSoftwareAppDataDir(false));
        DB.init();

        final JDialog dialog = new JDialog();

        final CategoriesFilterPanel f = new CategoriesFilterPanel();
        dialog.getContentPane().add(f.mainPanel);
        JPanel buttonPane = new JPanel();
        final JButton button = new JButton("OK");
        buttonPane.add(button);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setModal(true);

        dialog.setVisible(true);
        System.exit(0);
    }


    public static class ChangedEvent extends EventObject {

        public ChangedEvent(Object source) {
            super(source);
        }

    }

    public interface ChangedEventListener extends EventListener {

        public void changed(ChangedEvent evt);

    }

    public void addChangedEventListener(ChangedEventListener listener) {
        listenerList.add(ChangedEventListener.class, listener);
    }

    public void removeChangedEventListener(ChangedEventListener listener) {
        listenerList.remove(ChangedEventListener.class, listener);
    }

    private void fireChangedEvent(ChangedEvent evt) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ChangedEventListener.class) {
                ((ChangedEventListener)listeners[i + 1]).changed(evt);
            }
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
     * code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        mainPanel = panel1;
        panel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
