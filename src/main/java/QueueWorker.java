/**
 * Background worker, started by its constructor, that takes one request per pass from
 * ResourceCache.deferredList, then waits up to 100 ms and yields. A request loads straight from
 * its resource when its cache entry has mode bit 0x80; otherwise it loads from the entry's cached
 * bytes or freshly read ones, and is dropped without loading if none come back.
 */
final class QueueWorker implements Runnable {
    private Thread thread = new Thread(this);

    public QueueWorker() {
        this.thread.start();
    }

    public final void run() {
        Thread current = Thread.currentThread();

        while(current == this.thread) {
            byte processed = 0;

            // An exception before removeElementAt leaves the request at the head, so it is tried
            // again on the next pass.
            try {
                while(ResourceCache.deferredList.size() > 0 && processed < 1) {
                    LoadableResource request = (LoadableResource)ResourceCache.deferredList.elementAt(0);
                    byte typeIndex = request.typeIndex;
                    String resourceName = request.resourceName;
                    PackedRecord entry;
                    if (((entry = ResourceCache.getOrCreateEntry(typeIndex, resourceName)).mode & 0x80) != 0) {
                        request.loadFromResource();
                    } else {
                        byte[] data;
                        if ((data = entry.descData) == null) {
                            data = ResourceCache.readEntryBytes(typeIndex, resourceName);
                        }

                        if (data != null) {
                            request.loadFromBytes(data);
                        }
                    }

                    ++processed;
                    if (ResourceCache.deferredList.size() > 0) {
                        ResourceCache.deferredList.removeElementAt(0);
                    }
                }

                synchronized(this) {
                    this.wait(100L);
                }

                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
