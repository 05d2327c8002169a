// Set aside from src/main/java/app/actions/ActionClickListener.java: its kind 0, an obfuscated
// library callback (Z1.l_2.b(String)) that no app code constructs; the library itself holds it.
// Not compiled; kept for reference.
            // Case 0 passes the argument, as a String, to the Z1.l_2 target.
            case 0:
                ((Z1.l_2) obj2).b((String) obj);
                return;
