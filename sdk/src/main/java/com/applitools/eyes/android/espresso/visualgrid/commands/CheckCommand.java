/*
 * Holds what one visual check needs and turns it into a match request for the check service. The
 * options, tag and ids arrive at construction. The public fields imageUrl, runningSession and
 * renderId are assigned later, and dataForService reads all of them, so it should run only once
 * they are filled.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.AppOutput;
import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.espresso.visualgrid.service.CheckServiceInput;

public class CheckCommand extends EyesCommand {

    MatchWindowData.Options options;
    public String imageUrl;
    public RunningSession runningSession;
    public String renderId;
    String tag;
    /**
     * Passed unchanged into the service input, so the check's result can be tied back to this
     * check.
     */
    public final String checkId;

    public CheckCommand(MatchWindowData.Options options, String tag, String checkId, String testId) {
        super(Type.Check, testId);
        this.checkId = checkId;
        this.options = options;
        this.tag = tag;
    }

    public CheckServiceInput dataForService(){

        AppOutput appOutput = new AppOutput(imageUrl);
        // Copies every field of the given options into a new Options object and adds renderId as
        // the last argument.
        MatchWindowData.Options encodedOptions = new MatchWindowData.Options(
                options.getName(),
                options.isReplaceLast(),
                options.getIgnoreMismatch(),
                options.getIgnoreMatch(),
                options.getForceMismatch(),
                options.getForceMatch(),
                options.getImageMatchSettings(),
                options.getSource(),
                renderId
        );
        MatchWindowData matchWindowData = new MatchWindowData(appOutput, tag, false, encodedOptions);

        return new CheckServiceInput(matchWindowData, runningSession, checkId, testId);
    }
}
