// Stand-in for the host platform: an object that belongs to an account (null: no account).
package z9.om;

public interface AccountLinked {
	Account getAccount();
}
