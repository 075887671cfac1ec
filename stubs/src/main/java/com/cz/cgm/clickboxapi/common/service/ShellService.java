// Stand-in for the companion library's ShellService: the Life shells of one environment, kept in the shared map by UID.
package com.cz.cgm.clickboxapi.common.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import lombok.Getter;

import java.util.Map;

@Getter
public class ShellService {

    private final Map<String, Shell> shells;
    private final boolean test;

    public ShellService(Map<String, Shell> shells, boolean isTestServer) {
        this.shells = shells;
        this.test = isTestServer;
    }

    /** A new shell that is not logged in and not put into the map; nothing remote happens here. */
    public Shell newShell(String institutionUid) {
        return new Shell(institutionUid, test);
    }

    public boolean isShellAvailableAndLoggedIn(String institutionUid) {
        Shell shell = institutionUid == null ? null : shells.get(institutionUid);
        return shell != null && shell.isLoggedIn();
    }

    /** The logged-in shell of an institution; throws when there is none. */
    public Shell loggedShell(String institutionUid) {
        if (!isShellAvailableAndLoggedIn(institutionUid)) throw new ClickboxException("Institution %s is not logged in to Life", institutionUid);
        return shells.get(institutionUid);
    }
}
