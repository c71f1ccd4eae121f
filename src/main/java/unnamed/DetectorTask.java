/*
 * Runnable that gets endpoints from ConnectionListProvider and passes them to the injected
 * detector. The result stays in the detector for the caller to read through isDetected(), and an
 * IOException is only logged.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public final class DetectorTask implements Runnable
{
    private final DbusAuthDetector detector;

    public DetectorTask(DbusAuthDetector detector)
    {
        Objects.requireNonNull(detector, "detector");

        this.detector = detector;
    }

    @Override
    public void run()
    {
        ConnectionListProvider provider = new ConnectionListProvider();
        try
        {
            ArrayList<ConnectionInformation> connections = provider.getConnections();
            this.detector.detect(connections);
        }
        catch (IOException e)
        {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }    
    }
}
