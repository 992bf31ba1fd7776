// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.l0;

import java.io.IOException;

/** Stand-in for the video engine's merging media source: loads each source in turn. */
public class x extends l {
    public final l[] sources;

    public x(l... sources) {
        this.sources = sources;
    }

    @Override
    public long load() throws IOException {
        long total = 0;
        // Sizes add up here, while the engine plays merged sources side by side.
        for (l source : sources) total += source.load();
        return total;
    }
}
