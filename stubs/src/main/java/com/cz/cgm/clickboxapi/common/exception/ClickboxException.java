// Stand-in for the companion library's ClickboxException (unchecked; the message is formatted only when arguments are given).
package com.cz.cgm.clickboxapi.common.exception;

public class ClickboxException extends RuntimeException {

    public ClickboxException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }

    public ClickboxException(String message, Throwable cause, Object... args) {
        super(args.length == 0 ? message : String.format(message, args), cause);
    }
}
