/*
 * Holds the list of data sources and answers lookups by name. It can find one source, give a
 * source's type as text with a caller-chosen fallback, build a name-keyed map, or collect the
 * sources' hash codes.
 */
package com.dornemex.bos.qing.data.model.vo;

import com.dornemex.bos.qing.data.model.designtime.AbstractSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sources {
    private List<AbstractSource> sources = new ArrayList<AbstractSource>();

    public Sources(){

    }

    public List<AbstractSource> getSources() {
        return sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    /**
     * Linear scan; when names repeat, the first matching source wins, and null means no match.
     */
    public AbstractSource getSource(String sourceName) {
        for (AbstractSource source : sources) {
            if (source.getName().equals(sourceName)) {
                return source;
            }
        }
        return null;
    }

    /**
     * An unknown name returns notFindName unchanged; otherwise the type's toString() text is
     * returned.
     */
    public String getSourceType(String sourceName, String notFindName) {
        AbstractSource foundSource = getSource(sourceName);
        return null == foundSource ? notFindName : foundSource.getType().toString();
    }

    /**
     * Built anew on each call. When names repeat, the later source overwrites the earlier one,
     * unlike getSource(), which keeps the first.
     */
    public Map<String, AbstractSource> getSourceMap() {
        Map<String, AbstractSource> sourceMap = new HashMap<String, AbstractSource>(sources.size());
        for (AbstractSource source : sources) {
            sourceMap.put(source.getName(), source);
        }
        return sourceMap;
    }

    /**
     * Equal hash codes collapse into one entry, so the set can be smaller than the list.
     */
    public Set<String> getSourceHashCodeSet() {
        Set<String> sourceHashCodeSet = new HashSet<String>(sources.size());
        for (AbstractSource source : sources) {
            sourceHashCodeSet.add(source.getSourceHashCode());
        }
        return sourceHashCodeSet;
    }
}
