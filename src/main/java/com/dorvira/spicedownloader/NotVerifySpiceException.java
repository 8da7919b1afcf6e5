/*
 * Signals a failed verification as a RoboSpice SpiceException carrying a fixed message.
 */
package com.dorvira.spicedownloader;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class NotVerifySpiceException extends SpiceException
{
    public NotVerifySpiceException()
    {
        super("not verify");
    }
}
