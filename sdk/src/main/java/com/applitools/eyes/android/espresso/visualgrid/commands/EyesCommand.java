/*
 * Base for each step a visual grid test goes through. It holds a Type, a State that starts at
 * NotReady, the owning test id and an error text.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

public abstract class EyesCommand {

    public enum Type {
        JobInfo,
        Open,
        ResourceUpload,
        ResourceMapUpload,
        Render,
        Check,
        Close
    }

    public enum State {
        NotReady,
        Ready,
        Executing,
        Finished
    }

    public final Type type;

    public State state;

    public final String testId;

    public String error;

    public EyesCommand(Type type, String testId){
        this.type = type;
        this.testId = testId;
        this.state = State.NotReady;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EyesCommand that = (EyesCommand) o;

        // Equality and hashCode use only the type. Two commands of the same class and type are
        // equal even when their test ids or states differ.
        return type == that.type;
    }

    public String description(){
        return type + " " + state;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
