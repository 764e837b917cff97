package cube.core;

import cube.impl.license.CubeLicense;

/**
 * A service of the engine: it takes the licence and hooks itself onto the shared connection.
 */
public interface CubeService {

    void setLicense(CubeLicense license);

    /**
     * Called by CubeEngine.startup so the service hears server messages.
     */
    void registerConnectionListener();

    /**
     * The tests call this before closing the server.
     */
    void unregisterConnectionListener();
}
