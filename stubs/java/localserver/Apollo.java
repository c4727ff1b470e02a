// Stands in for the app's own backend: Apollo, the registration status of a number: registered while
// its account has a stream open on the door, known to Zeus otherwise, or not registered.
package localserver;

final class Apollo {
    Xml handle(Xml query) {
        Zeus.Account account = LocalServer.zeus.byNumber(Phone.parse(query.childText("userNumber")));
        String status = account == null ? "not_registered"
                : LocalServer.door.online(account) ? "registered_on_clotho" : "registered_on_zeus";
        return new Xml("registrationStatus").add(new Xml("status").text(status));
    }
}
