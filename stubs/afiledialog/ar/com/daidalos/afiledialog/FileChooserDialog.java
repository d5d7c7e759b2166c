/*
 * Stand-in for ar.com.daidalos.afiledialog.FileChooserDialog, an outside file chooser library
 * that no registry serves. Written from its callers in this project (MainActivity.openCargaFolder
 * and CargaProcessThread.chooseFile / chooseFolder), with only the members they call: a Dialog
 * built in code that lists the files of one folder, reports a tapped file, or a new file name
 * when files may be created, and has a cancel button.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    /** Told of the file tapped, or of the folder and the name typed for a new file. */
    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final LinearLayout content;
    private final int padding;
    private File folder;
    private boolean canCreateFiles;
    private boolean showCancelButton;

    public FileChooserDialog(Context context) {
        super(context);
        padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        setContentView(content);
        buildViews();
    }

    public void loadFolder(String folderPath) {
        folder = new File(folderPath);
        buildViews();
    }

    public void setCanCreateFiles(boolean canCreateFiles) {
        this.canCreateFiles = canCreateFiles;
        buildViews();
    }

    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
        buildViews();
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    /** Rebuilt on each setting, since the callers set them before or after loadFolder. */
    private void buildViews() {
        Context context = getContext();
        content.removeAllViews();
        setTitle(folder == null ? "" : folder.getAbsolutePath());

        LinearLayout fileList = new LinearLayout(context);
        fileList.setOrientation(LinearLayout.VERTICAL);
        for (final File file : listFiles()) {
            TextView item = new TextView(context);
            item.setText(file.getName());
            item.setTextSize(18);
            item.setPadding(0, padding, 0, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (OnFileSelectedListener listener : new ArrayList<>(listeners)) {
                        listener.onFileSelected(FileChooserDialog.this, file);
                    }
                }
            });
            fileList.addView(item);
        }
        if (fileList.getChildCount() == 0) {
            TextView empty = new TextView(context);
            empty.setText("Nenhum arquivo");
            fileList.addView(empty);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(fileList);
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (canCreateFiles) {
            final EditText newName = new EditText(context);
            newName.setSingleLine(true);
            newName.setHint("Nome do novo arquivo");
            content.addView(newName);

            Button create = new Button(context);
            create.setText("Criar");
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = newName.getText().toString().trim();
                    if (name.isEmpty()) return;
                    for (OnFileSelectedListener listener : new ArrayList<>(listeners)) {
                        listener.onFileSelected(FileChooserDialog.this, folder, name);
                    }
                }
            });
            content.addView(create);
        }

        if (showCancelButton) {
            Button cancel = new Button(context);
            cancel.setText("Cancelar");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
            content.addView(cancel);
        }
    }

    /** The plain files of the folder, by name. */
    private List<File> listFiles() {
        List<File> files = new ArrayList<>();
        File[] all = folder == null ? null : folder.listFiles();
        if (all == null) return files;
        Arrays.sort(all);
        for (File file : all) {
            if (file.isFile()) files.add(file);
        }
        return files;
    }
}
