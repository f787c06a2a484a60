package ANC.install;

public class UpdateHeaderPanel {
}
