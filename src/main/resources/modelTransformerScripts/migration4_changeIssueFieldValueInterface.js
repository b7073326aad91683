// Visual model version 4: field value changes take the field by name; the rules of this model format are already so, only the version moves on
(function (json) {
  var model = JSON.parse(json);
  if ((model.version || 0) >= 4) return json;
  model.version = 4;
  return JSON.stringify(model);
})
