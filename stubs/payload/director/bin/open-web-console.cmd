@rem Stand-in for the product's web console launcher.
start https://localhost:4443/
