// Set aside from src/main/java/app/actions/ObserverAdapter.java: its default kind, LiveData's own
// observer forwarding (n.x_2 = androidx.lifecycle LiveData internals), which no app code builds.
// Not compiled; kept for reference.
            default:
                ((n.x_2) this.target).j(obj);
                return;
