/*
 * Immutable value that holds an icon id, a name, a height, a yaw and an id. It has field-by-field
 * equality, a matching hash and a readable text form whose label is "Action".
 */
package app.ar3;

public final class ActionItem {
    public final int icon;
    public final String name;
    public final float height;
    public final float yaw;
    public final int id;

    public ActionItem(int icon, String name, float height, float yaw, int id) {
        this.icon = icon;
        this.name = name;
        this.height = height;
        this.yaw = yaw;
        this.id = id;
    }

    @Override
    public final boolean equals(Object other) {
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
        // Float.hashCode follows the same rules, which keeps equals and hashCode consistent.
        if (this != other) {
            if (other instanceof ActionItem) {
                ActionItem o = (ActionItem) other;
                if (this.icon == o.icon && this.name.equals(o.name) && Float.compare(this.height, o.height) == 0 && Float.compare(this.yaw, o.yaw) == 0 && this.id == o.id) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is built in field order as (((icon*31 + name)*31 + height)*31 + yaw)*31 + id,
        // and int overflow simply wraps.
        int hashCode = Integer.hashCode(this.icon) * 31;
        int combineStringHash = (hashCode + this.name.hashCode()) * 31;
        int combineFloatHash = (combineStringHash + Float.hashCode(this.height)) * 31;
        return Integer.hashCode(this.id) + (combineFloatHash + Float.hashCode(this.yaw)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Action(icon=");
        sb.append(this.icon);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", yaw=");
        sb.append(this.yaw);
        sb.append(", id=");
        return sb.append(this.id).append(')').toString();
    }
}
