package ru.prinoto.stickman.units;

/**
 * Kinds of units and the way to make one from its XML type name.
 */
public class UnitsFactory {

    public enum TYPE {
        STICK,
        HANDLER
    }

    public static Unit create(String typeName, Frame frame) {
        // An unknown name throws IllegalArgumentException. Every storable type yields a plain
        // Unit.
        TYPE type = TYPE.valueOf(typeName);
        if (type == TYPE.HANDLER) {
            throw new IllegalArgumentException("Handlers are not stored in scenes");
        }
        return new Unit(frame);
    }
}
