// Stand-in for the host (Brigadier), not its code: completions for the word that starts at `start`,
// sorted as Brigadier sorts them (ignoring case).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, Collection<String> texts) {
        this.start = start;
        // Unlike Brigadier's constructor, this one drops duplicates and sorts.
        List<String> sorted = new ArrayList<>(texts.stream().distinct().toList());
        sorted.sort(String::compareToIgnoreCase);
        this.list = List.copyOf(sorted);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(0, List.of()));
    }

    public int getStart() { return start; }

    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    /** All the suggestions of several nodes for the same word. */
    public static Suggestions merge(int start, Collection<Suggestions> parts) {
        List<String> all = new ArrayList<>();
        for (Suggestions s : parts) all.addAll(s.list);
        return new Suggestions(start, all);
    }
}
