/*
 * Runs one full sync pass over seven freshly built resources, so each pass uses the current date
 * in its URLs. All network loads finish before any save starts, and the updated flags are cleared
 * in between. Each save then starts the database writer for its resource if the response
 * succeeded.
 */
package com.lanvoza.transport.data;

import android.content.Context;

import java.io.IOException;

public class ResourceController {

    private ResourceController() { }

    /**
     * Created lazily on the first call to getInstance and reused after that.
     */
    private static ResourceController instance;
    public static ResourceController getInstance() {
        if (instance == null)
            instance = new ResourceController();

        return instance;
    }

    public void sync(Context context) throws IOException {

        Resource[] resources = new Resource[] {
                Resource.getNewsResource(),
                Resource.getTerminalsResource(),
                Resource.getCheckpointsResource(),
                Resource.getSequencesResource(),
                Resource.getRoutesResource(),
                Resource.getRouteCheckpointsResource(),
                Resource.getCarsResource()
        };

        //load all resources
        for (Resource res : resources)
            res.load(context);

        for (Resource res : resources)
            res.updated = false;

        for (Resource res : resources) {
            res.save(context);
        }
    }
}
