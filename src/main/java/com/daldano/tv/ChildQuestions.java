package com.daldano.tv;

import java.util.List;

/** Holds the challenge question type; the generators that build it live in Lunar. */
public final class ChildQuestions {
    private ChildQuestions() {
    }

    /**
     * correct is a zero-based index into options.
     */
    public record Question(String prompt, List<String> options, int correct) {
    }
}
