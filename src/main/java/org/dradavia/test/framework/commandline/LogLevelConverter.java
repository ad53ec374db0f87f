/*
 * Lets JCommander turn an option value into a DOF log level: the name is upper-cased first, so
 * "abc" and "ABC" match the same constant, and an unknown name becomes a ParameterException naming
 * it.
 */
package org.dradavia.test.framework.commandline;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import org.dradavia.core.oal.DOF;

/**
 * Converts a level's name, in any case, to a {@link DOF.Log.Level}.
 */
public class LogLevelConverter implements IStringConverter<DOF.Log.Level> {

    @Override
    public DOF.Log.Level convert(String value) {
        try {
            return DOF.Log.Level.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ParameterException("Unknown log level: " + value);
        }
    }
}
