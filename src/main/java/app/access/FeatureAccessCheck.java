package app.access;

import androidx.appcompat.app.AppCompatActivity;

import app.license.LicenseManager;
import kotlin.jvm.functions.Function0;

/**
 * Returns Boolean.TRUE when the current licence gives PRO access (alignment by elements is a PRO
 * feature). The licence state is read afresh on every call.
 */
public final class FeatureAccessCheck implements Function0<Object> {
    public final AppCompatActivity activity;
    public final int kind;

    public FeatureAccessCheck(AppCompatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return new LicenseManager(activity).getLicenseStatus().getHasProAccess();
    }
}
