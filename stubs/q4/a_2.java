// Stand-in for a minified language-runtime class: a suspending block; a(..) makes its first continuation for a receiver and a completion.
package q4;

public class a_2 implements w4.p_2, o4.e_2 {
    public final Object receiver;
    public final o4.e_2 completion;

    public a_2(Object receiver, o4.e_2 completion) {
        this.receiver = receiver;
        this.completion = completion;
    }

    public o4.e_2 a(Object receiver, o4.e_2 completion) {
        return new a_2(receiver, completion);
    }
}
