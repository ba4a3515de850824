/*
 * Holds the Grand Prix schedule types: a race with its round, name, place and sessions, a session
 * with a normalised name and start instant, a four-value status enum, and two fixed durations of
 * 12 and 4 hours. A race copies the sessions it is given and sorts them by start time, so callers
 * can count on chronological order. Session titles come from string resources for known names,
 * falling back to the name itself.
 */
package com.daldano.tv;

import android.content.res.Resources;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Grand Prix weekend data: races, their sessions, and the schedule windows.
 */
public abstract class RaceWeekend {

    public enum Status { DONE, LIVE, NEXT, LATER }

    public static final Duration LEAD = Duration.ofHours(12);
    public static final Duration TAIL = Duration.ofHours(4);

    public static final class Race {
        public final int round;
        public final String name;
        public final String place;
        /** Sessions in start order, unmodifiable. */
        public final List<Session> sessions;

        public Race(int round, String name, String place, ArrayList<Session> sessions) {
            this.round = round;
            this.name = name;
            this.place = place;
            // The list is copied before sorting, so the caller's list keeps its order; the sort is
            // stable, so sessions with equal starts stay in the given order.
            List<Session> sorted = new ArrayList<>(sessions);
            sorted.sort(Comparator.comparing((Session s) -> s.start));
            this.sessions = Collections.unmodifiableList(sorted);
        }
    }

    public static final class Session {
        public final String name;
        public final Instant start;

        public Session(String name, Instant start) {
            // Trimming and upper-casing make matching case-blind: " fp1 " and "Fp1" both become
            // "FP1" and hit the practice-1 case.
            this.name = name.trim().toUpperCase(Locale.ROOT);
            this.start = start;
        }

        /** Localised title; an unknown name is shown capitalised. */
        public final String title(Resources res) {
            return switch (name) {
                case "FP1" -> res.getString(R.string.race_practice_1);
                case "FP2" -> res.getString(R.string.race_practice_2);
                case "FP3" -> res.getString(R.string.race_practice_3);
                case "QUALIFYING" -> res.getString(R.string.race_qualifying);
                case "SPRINT QUALI" -> res.getString(R.string.race_sprint_qualifying);
                case "SPRINT" -> res.getString(R.string.race_sprint);
                case "RACE" -> res.getString(R.string.race_race);
                // Unknown names keep only their first letter upper-case, so "WARM UP" becomes
                // "Warm up".
                default -> name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
            };
        }
    }
}
