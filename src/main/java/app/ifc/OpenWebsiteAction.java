/*
 * Opens one of two pages of a website in a viewing app when invoked: kind 0 opens one page and any
 * other kind opens the other. If no activity can handle the VIEW intent, the
 * ActivityNotFoundException is caught and the controller shows an error asking the user to open
 * the site in a browser. The exception is not passed on.
 */
package app.ifc;

import android.content.ActivityNotFoundException;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenWebsiteAction implements Function0 {
    public final int kind;

    public final ConversionController host;

    public OpenWebsiteAction(ConversionController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                ConversionController controller = this.host;
                // getClass() throws NullPointerException here if host is null, before any intent
                // is built.
                controller.getClass();
                try {
                    controller.activity.startActivity(new android.content.Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/#converter")));
                } catch (ActivityNotFoundException e) {
                    controller.showError("Откройте vendor.example в браузере");
                }

                return Unit.INSTANCE;
            }
            default: {
                ConversionController controller = this.host;
                controller.getClass();
                try {
                    controller.activity.startActivity(new android.content.Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/ifc-glb/")));
                } catch (ActivityNotFoundException e) {
                    controller.showError("Откройте vendor.example в браузере");
                }

                return Unit.INSTANCE;
            }
        }
    }
}
