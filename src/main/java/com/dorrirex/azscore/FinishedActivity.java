package com.dorrirex.azscore;

/**
 * Lists today's finished games (part 14): the not-started screen with another part.
 */
public class FinishedActivity extends NotStartedActivity {

    @Override
    protected int getPart() {
        return 14;
    }
}
