/*
 * Immutable snapshot of the license for display. Plan id, expiry and offline-until times are in
 * Unix seconds (multiplied by 1000 for Date), plus an active flag, an optional message and an
 * issue time. getHasProAccess requires an active state on a plan that includes trial.
 * getHasPaidPlan ignores the active flag but needs a positive expiry on a plan that excludes
 * trial. getDescribeAccess and getPlanTitle turn these fields into Russian UI text. The second
 * constructor fills defaults from a bit mask.
 */
package app.license;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/** License state shown to the user: plan, validity times, activity flag and message. */
public final class LicenseState {
    public final @NonNull String plan;
    public final long expires;
    public final long offlineUntil;
    public final boolean active;
    public final @NonNull String message;
    public final long issuedAt;

    public LicenseState(
            @NonNull final String plan,
            final long expires,
            final long offlineUntil,
            final boolean active,
            @NonNull final String message,
            final long issuedAt) {
        this.plan = plan;
        this.expires = expires;
        this.offlineUntil = offlineUntil;
        this.active = active;
        this.message = message;
        this.issuedAt = issuedAt;
    }

    /**
     * Uses defaults for the fields whose bit is set in {@code defaults}: "free" plan,
     * zero times and an empty message; the state is active unless bit 8 is set.
     */
    public LicenseState(
            final String plan,
            final long expires,
            final long offlineUntil,
            final String message,
            final long issuedAt,
            final int defaults) {
        // Example: defaults 0x3F gives "free", 0, 0, inactive, "", 0. Defaults 0 keeps every
        // argument and makes the state active. No argument sets active; only bit 8 does.
        this((defaults & 1) != 0 ? "free" : plan,
                (defaults & 2) != 0 ? 0L : expires,
                (defaults & 4) != 0 ? 0L : offlineUntil,
                (defaults & 8) == 0,
                (defaults & 0x10) != 0 ? "" : message,
                (defaults & 0x20) != 0 ? 0L : issuedAt);
    }

    public final boolean getHasProAccess() {
        // Checks the active flag first, so an inactive pro plan gets no access. "developer" is not
        // in the set, so an active developer plan also returns false here.
        return active && SetsKt.setOf(new String[]{"professional", "corporate_10", "corporate_20", "corporate_30", "trial"})
                .contains(plan);
    }

    public final boolean getHasPaidPlan() {
        // An expired paid plan still counts while expires is positive, because active is not
        // checked. A trial never counts, since it is missing from this set.
        return expires > 0L
                && SetsKt.setOf(new String[]{"professional", "corporate_10", "corporate_20", "corporate_30"}).contains(plan);
    }

    public final @NonNull String getDescribeAccess() {
        if (Intrinsics.areEqual(plan, "trial") && active) {
            // DateFormat styles 2 and 3 are MEDIUM and SHORT, so the trial text shows date and
            // time, while the other texts show only a MEDIUM date. All of them use the default
            // locale and time zone.
            final String formatted = DateFormat.getDateTimeInstance(2, 3).format(new Date(expires * 1000L));
            return "Полный AR до " + formatted + ".\nПосле — только с PRO. Автосписаний нет. Просмотрщик остаётся бесплатным.";
        }
        // Cases for non-trial states: an active state with an empty message gives two lines,
        // valid-until and offline-until dates. An inactive state with an empty message gives the
        // fixed free-tier text. A non-empty message replaces the generated text in both cases.
        return active
                ? message.length() == 0
                        ? "Действует до " + DateFormat.getDateInstance(2).format(new Date(expires * 1000L))
                                + '\n'
                                + "Офлайн до " + DateFormat.getDateInstance(2).format(new Date(offlineUntil * 1000L))
                        : message
                : message.length() == 0
                        ? "3D-просмотрщик, слои, срезы, изоляция и PDF — бесплатно, без тарифного лимита сложности."
                                + '\n'
                                + "Полный AR — 4 дня бесплатно с активации, затем только с PRO."
                                + '\n'
                                + "PRO также открывает размеры и чертежи в 2D."
                        : message;
    }

    public final @NonNull String getPlanTitle() {
        // An inactive state always gets the base title, whatever its plan.
        if (!active) {
            return "Базовая · бесплатно";
        }
        final String hashCode = plan;
        // Only three plan ids are matched. Every other value, such as the corporate_* ids, falls
        // to the default corporate title.
        switch (hashCode) {
            case "developer":
                return "Тестовая версия";
            case "trial":
                return "AR · пробные 4 дня";
            case "professional":
                return "Профессиональная";
            default:
                return "Корпоративная";
        }
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseState)) {
            return false;
        }
        final LicenseState state = (LicenseState) other;
        if (!Intrinsics.areEqual(plan, state.plan)) {
            return false;
        }
        if (expires != state.expires) {
            return false;
        }
        if (offlineUntil != state.offlineUntil) {
            return false;
        }
        if (active != state.active) {
            return false;
        }
        if (!Intrinsics.areEqual(message, state.message)) {
            return false;
        }
        return issuedAt == state.issuedAt;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in the same order as equals.
        int result = plan.hashCode();
        result = result * 31 + Long.hashCode(expires);
        result = result * 31 + Long.hashCode(offlineUntil);
        result = result * 31 + Boolean.hashCode(active);
        result = result * 31 + message.hashCode();
        return result * 31 + Long.hashCode(issuedAt);
    }

    @Override
    public final String toString() {
        return "LicenseState(plan=" + plan + ", expires=" + expires + ", offlineUntil=" + offlineUntil + ", active="
                + active + ", message=" + message + ", issuedAt=" + issuedAt + ")";
    }
}
