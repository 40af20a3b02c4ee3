/*
 * Unchecked exception whose message appends the cause's localized message, e.g. "Exception
 * occured. [Reason: timed out]"; getLocalizedMessage returns the same text.
 */
package app.sdk;

public class UException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private boolean reported = false;
	
	private String message = "";

	public UException() {
		this("Exception occured.");
	}

	public UException(String reason) {
		this.message = reason;
	}

	@Override
	public String getMessage(){
		StringBuilder sb = new StringBuilder(250);
		sb.append(message);
		Throwable cause = this.getCause();
		if(cause!=null){
			sb.append(" [Reason: ").append(cause.getLocalizedMessage()).append("]");
		}
		return sb.toString();
	}
	
	@Override
	public String getLocalizedMessage(){
		return getMessage();
	}
}
