package com.daldano.tv;

import java.util.List;

/**
 * correct is a zero-based index into options.
 */
public record ChildQuestions$Question(String prompt, List<String> options, int correct) {
}
