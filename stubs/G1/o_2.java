// Stand-in for the Flutter engine's reply to one method call: it keeps the answer for the Dart side.
package G1;

public class o_2 implements Y1.n_2 {
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    @Override
    public void a() {
        answered = notImplemented = true;
    }

    @Override
    public void b(Object value) {
        answered = true;
        this.value = value;
    }

    @Override
    public void c(String code, String message, Object details) {
        answered = true;
        errorCode = code;
        errorMessage = message;
    }
}
