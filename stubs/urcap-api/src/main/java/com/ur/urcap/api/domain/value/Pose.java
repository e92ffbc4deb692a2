// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.value;

import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.Length;

/**
 * A tool position and rotation, kept in metres and radians.
 */
public final class Pose {

    private final Position position;
    private final Rotation rotation;

    public Pose(double x, double y, double z, Length.Unit lengthUnit, double rx, double ry, double rz, Angle.Unit angleUnit) {
        position = new Position(lengthUnit.toMetres(x), lengthUnit.toMetres(y), lengthUnit.toMetres(z));
        // The angle unit is ignored in this stub, so rx, ry and rz are stored and returned as
        // given, whereas the host's API converts by the unit; RAD is this stub's only unit.
        rotation = new Rotation(rx, ry, rz);
    }

    public Position getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /**
     * The script literal, e.g. "p[0.1, 0.2, 0.3, 0.0, 3.14, 0.0]".
     */
    @Override
    public String toString() {
        return "p[" + position.x + ", " + position.y + ", " + position.z + ", "
                + rotation.rx + ", " + rotation.ry + ", " + rotation.rz + "]";
    }

    public static final class Position {

        private final double x, y, z;

        private Position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX(Length.Unit unit) {
            return unit.fromMetres(x);
        }

        public double getY(Length.Unit unit) {
            return unit.fromMetres(y);
        }

        public double getZ(Length.Unit unit) {
            return unit.fromMetres(z);
        }
    }

    public static final class Rotation {

        private final double rx, ry, rz;

        private Rotation(double rx, double ry, double rz) {
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
        }

        public double getRX(Angle.Unit unit) {
            return rx;
        }

        public double getRY(Angle.Unit unit) {
            return ry;
        }

        public double getRZ(Angle.Unit unit) {
            return rz;
        }
    }
}
