/*
 * Stand-in for the SAM4S printer SDK's command builder (com.sam4s.printer), which no registry
 * serves: the called members only. It collects the image as PNG bytes and an ESC/POS cut.
 */
package com.sam4s.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Sam4sBuilder {
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    public Sam4sBuilder(String printerModel, int language) {
    }

    public void addImage(Bitmap image, int width, int height) {
        image.compress(Bitmap.CompressFormat.PNG, 100, commands);
    }

    public void addCut(int type) {
        commands.write(0x1D);
        commands.write(0x56);
        commands.write(type);
    }

    byte[] getCommands() {
        return commands.toByteArray();
    }
}
