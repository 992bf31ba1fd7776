/*
 * Lets a routine ask its measurement which InstructionType it makes.
 */
package app.measurement.group;

import sdk.core.app.measurement.InstructionType;

/**
 * Something that measures: it tells the type of measurement it makes.
 */
public interface Monitor {
    InstructionType getType();
}
