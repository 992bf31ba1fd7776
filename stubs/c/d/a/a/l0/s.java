// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.l0;

import android.net.Uri;

import java.io.IOException;

/** Stand-in for the video engine's media source of one URL; b_2 is its factory. */
public class s extends l {
    public final Uri uri;
    public final c.d.a.a.p0.o dataSourceFactory;

    /**
     * Only the URI and the data source factory are kept; the engine's source also uses the other
     * arguments.
     */
    public s(Uri uri, c.d.a.a.p0.o dataSourceFactory, c.d.a.a.i0.e_2 extractorsFactory,
            c.d.a.a.p0.r loadErrorHandlingPolicy, String customCacheKey,
            int continueLoadingCheckIntervalBytes, Object tag, Object unused) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long load() throws IOException {
        return dataSourceFactory.read(uri);
    }

    public static class b_2 {
        public final c.d.a.a.p0.o dataSourceFactory;
        public c.d.a.a.i0.e_2 b;
        public boolean g;

        public b_2(c.d.a.a.p0.o dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public s a(Uri uri) {
            g = true;
            return new s(uri, dataSourceFactory, b, new c.d.a.a.p0.r(), null, 1048576, null, null);
        }
    }
}
